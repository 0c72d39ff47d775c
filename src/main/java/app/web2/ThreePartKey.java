/*
 * Holds three strings and joins them in order with no separator, so ("a", "b", "c") gives "abc".
 */
package app.web2;

public class ThreePartKey {
    private String first = "";
    private String second = "";
    private String third = "";

    public ThreePartKey(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public String join() {
        return first + "" + second + "" + third;
    }

    public String getSecond() {
        return second;
    }
}
