/*
 * Holds one fixture as public byte fields that GroupTable reads directly; score arrays start at 0,
 * 0, -1, -1 and the alt and extra team fields at -1.
 */
package unnamed;

/** A scheduled match with its date, venue and results. */
public final class Match {
   public byte round;
   public byte[] homeTeams;
   public byte[] awayTeams;
   public short matchNumber;
   public byte day, month, hour, minute;
   public byte division;
   public byte venue;
   public byte group;

   public byte[] scores = {0, 0, -1, -1};
   public byte[] altScores = {0, 0, -1, -1};

   public byte altHomeTeam = -1, altAwayTeam = -1;
   public byte extraHome = -1, extraAway = -1;
}
