/*
 * Scores how alike two strings are, each score between 0 and 1: a Levenshtein score that ignores
 * case, and a Dice coefficient over distinct two-character pairs that keeps case. printSimilarity
 * prints both scores for a pair, and runSamples feeds it fixed examples.
 */
package app.web2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class StringSimilarity {

    public static void runSamples() {
        printSimilarity("23408031944657", "08031944657");

        printSimilarity("1234567890", "1");
        printSimilarity("1234567890", "123");
        printSimilarity("1234567890", "1234567");
        printSimilarity("1234567890", "1234567890");
        printSimilarity("1234567890", "1234567980");

        printSimilarity("47/2010", "472010");
        printSimilarity("47/2010", "472011");
        printSimilarity("47/2010", "AB.CDEF");
        printSimilarity("47/2010", "4B.CDEFG");
        printSimilarity("47/2010", "AB.CDEFG");

        printSimilarity("The quick fox jumped", "The fox jumped");
        printSimilarity("The quick fox jumped", "The fox");

        printSimilarity("kitten", "sitting");
    }

    public static void printSimilarity(String s, String t) {
        System.out.println("");
        System.out.println("");

        System.out.println(String.format("%.3f is the Levenshtein-similarity between \"%s\" and \"%s\"",
                levenshteinSimilarity(s, t), s, t));

        System.out.println(String.format("%.3f is the DiceCoefficientStrategy-similarity between \"%s\" and \"%s\"",
                diceSimilarity(s, t), s, t));
    }

    public static double levenshteinSimilarity(String s, String t) {
        String longer = s, shorter = t;
        if (s.length() < t.length()) { // longer should always have greater length
            longer = t;
            shorter = s;
        }
        int longerLength = longer.length();
        if (longerLength == 0) {
            return 1.0;
        } /* both strings are zero length */
        // The score is the share of the longer string that needs no edit: "kitten" against
        // "sitting" has distance 3 and longer length 7, giving 4/7 ≈ 0.571; two empty strings
        // score 1.0 above.
        return (longerLength - levenshteinDistance(longer, shorter)) / (double) longerLength;

    }

    public static double diceSimilarity(String t, String s) {
        Set<String> sBigrams = StringSimilarity.bigrams(s);
        Set<String> tBigrams = StringSimilarity.bigrams(t);

        int sCount = sBigrams.size();
        int tCount = tBigrams.size();

        // retainAll shrinks sBigrams to the shared pairs, which is why both sizes are read first;
        // "night" and "nacht" share only "ht" of four pairs each, giving 2/8 = 0.25.
        sBigrams.retainAll(tBigrams);

        int matches = sBigrams.size();

        return (double) (2 * matches) / (double) (sCount + tCount);
    }

    /* Get bigram set*/
    private static Set<String> bigrams(String string) {
        List<String> bigrams = new ArrayList<>();
        // A string shorter than two characters counts as its own single pair, so two empty strings
        // score 1.0; the set keeps each pair once, so "abab" gives {ab, ba}.
        if (string.length() < 2) {
            bigrams.add(string);
        } else {
            for (int i = 1; i < string.length(); i++) {
                bigrams.add(string.charAt(i - 1) + "" + string.charAt(i));
            }
        }
        return new TreeSet<>(bigrams);
    }

    private static int levenshteinDistance(String t, String s) {
        t = t.toLowerCase();
        s = s.toLowerCase();
        // Keeps one row of the edit table: on entering step j, costs[j-1] still holds the previous
        // row's diagonal, costs[j] the cell above and lastValue the cell to the left; a mismatch
        // takes the least of the three plus one, a match keeps the diagonal.
        int[] costs = new int[s.length() + 1];
        for (int i = 0; i <= t.length(); i++) {
            int lastValue = i;
            for (int j = 0; j <= s.length(); j++) {
                if (i == 0) {
                    costs[j] = j;
                } else {
                    if (j > 0) {
                        int newValue = costs[j - 1];
                        if (t.charAt(i - 1) != s.charAt(j - 1)) {
                            newValue = Math.min(Math.min(newValue, lastValue), costs[j]) + 1;
                        }
                        costs[j - 1] = lastValue;
                        lastValue = newValue;
                    }
                }
            }
            if (i > 0) {
                costs[s.length()] = lastValue;
            }
        }
        return costs[s.length()];
    }
}
