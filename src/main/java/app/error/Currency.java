package app.error;

/**
 * One row of the currency table: id, name, word and fraction word, html entity (the symbol),
 * country and the rate to the general (base) currency.
 */
public class Currency
{

    private int id = 0;
    private String name = "";
    private String word = "";
    private String wordFraction = "";
    private String htmlEntity = "";
    private String country = "";
    private float toGcRate = 1;

    /**
     * Every field is set here, and none has a setter, so a Currency stays as it was built.
     */
    public Currency(int id, String name, String word, String wordFraction, String htmlEntity, String country, float toGcRate)
    {
        this.id = id;
        this.name = name;
        this.word = word;
        this.wordFraction = wordFraction;
        this.htmlEntity = htmlEntity;
        this.country = country;
        this.toGcRate = toGcRate;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getWord()
    {
        return word;
    }

    public String getWordFraction()
    {
        return wordFraction;
    }

    public String getHtmlEntity()
    {
        return htmlEntity;
    }

    /** The html entity is the currency symbol. */
    public String getSymbol()
    {
        return htmlEntity;
    }

    public String getCountry()
    {
        return country;
    }

    public float getToGcRate()
    {
        return toGcRate;
    }

    /** Rate to the general currency. */
    public float getRate()
    {
        // The same value as getToGcRate(). As a float it keeps about 7 significant digits.
        return toGcRate;
    }
}
