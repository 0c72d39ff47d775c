/*
 * Reports whether text contains any banned substring from a fixed list, stopping at the first
 * match.
 */
package app.antispam;

public class BadWordFilter {
	
	/**
	 * Space-padded entries match only between spaces, and all matching is case-sensitive.
	 */
	private static String[] bannedWords = {
			"http","https","www",
			"href","<script>"
			," sex "," gay ","porn","fuck","dating",
			"pussy","girls"," adult ","webcam","masturbation","masturbate",
			"girlfriend"," dick "," naked ","viagra",
			"cialis","dollars","games","toys","poker","casino"
	};
	
	public static boolean containsBannedWord(String text) {
		for(String word:bannedWords) {
			if(text.contains(word)) {
				return true;
			}
		}
		return false;
	}
}
