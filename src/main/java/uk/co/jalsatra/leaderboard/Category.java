package uk.co.jalsatra.leaderboard;

import java.util.Locale;

import javax.annotation.Nullable;

/** Each bucket of marks. */
public enum Category {
    GAMES("Games", "Places in PCA Games (red light, Block Party, Simon Says...)"),
    QUESTS("Quests", "Quests finished in PCA Quests"),
    BADGES("Badges", "Badges earned"),
    QUIZ("Quiz", "Questions answered right in PCA Quiz"),
    PUZZLES("Puzzles", "Locked doors opened in PCA Puzzle rooms"),
    COINS("Coins", "Money earned as quest and quiz rewards or given by a teacher (PCA Currency)"),
    BONUS("Bonus", "Points a teacher gave by hand");

    /** Title shown for this category. */
    public final String title;
    /** What these marks are for. */
    public final String description;

    Category(String title, String description) {
        this.title = title;
        this.description = description;
    }

    /** The lower-case id, as stored in the ledger file and matched by {@link #byId}. */
    public String id() {
        // Locale.ROOT keeps the id the same whatever the server's default locale is.
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matches the lower-case id, ignoring case and surrounding spaces, so " Quiz " finds QUIZ.
     * Returns null for a null or unknown id, and the ledger then drops that line.
     */
    @Nullable
    public static Category byId(@Nullable String id) {
        if (id == null) {
            return null;
        }
        for (Category c : values()) {
            if (c.id().equalsIgnoreCase(id.trim())) {
                return c;
            }
        }
        return null;
    }
}
