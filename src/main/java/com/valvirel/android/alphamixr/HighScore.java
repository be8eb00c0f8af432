/*
 * Value object for one game result that round-trips through a comma-separated line, used both for
 * the local queue and for server listings. serialize writes ten fields in a fixed order, and
 * deserialize reads them back. deserialize also accepts eight- and nine-field lines, defaulting
 * submittable to true and mode to timed. Names lose their commas on every set so they cannot shift
 * the fields, and compareTo orders scores best first.
 */
package com.valvirel.android.alphamixr;

import android.util.Log;

import java.util.Locale;

public class HighScore implements Comparable<HighScore>
{
    private static final String TAG = HighScore.class.getSimpleName();

    public static char MODE_TIMED = 'T';
    public static char MODE_UNTIMED = 'U';

    /**
     * Field order in serialize and deserialize: date, name, score, rounds, play time, version,
     * latitude, longitude, submittable, mode.
     */
    private int score;
    private String name;
    private int rounds;
    private int accumulatedPlayTimeInSeconds;
    // GMT time in ms
    private long gmtDate;
    private String swVersion;
    private double latitude;
    private double longitude;
    private boolean submittable;
    private char   mode = MODE_TIMED;
    
    public HighScore(long aGmtDate, String aName, int aScore, int aRounds, int aTotalGameTimeInSeconds,
            String aSwVersion, double aLatitude, double aLongitude, boolean aSubmittable,
            final char aMode)
    {
        score = aScore;
        setName(aName);
        rounds = aRounds;
        accumulatedPlayTimeInSeconds = aTotalGameTimeInSeconds;
        gmtDate = aGmtDate;
        swVersion = aSwVersion;
        latitude = aLatitude;
        longitude = aLongitude;
        submittable = aSubmittable;
        mode = aMode;
    }
    
    /**
     * submittable is written as 1 or 0. %f gives six decimals, so a latitude of 51.5 becomes
     * 51.500000.
     */
    public String serialize()
    {
        // In the US locale, so that a decimal comma never splits a field.
        return String.format(Locale.US, "%d,%s,%d,%d,%d,%s,%f,%f,%d,%c",
                gmtDate,
                name,
                score,
                rounds,
                accumulatedPlayTimeInSeconds,
                swVersion,
                latitude,
                longitude,
                submittable ? 1 : 0,
                mode);
    }
    
    /**
     * Logs and returns null when fewer than eight fields are present. A bad date field throws
     * NumberFormatException from Long.parseLong, while other bad numeric fields become 0.
     */
    public static HighScore deserialize(String serializedString)
    {
        HighScore result = null;
        
        final String[] parts = serializedString.split(",");

        if (parts.length < 8)
        {
            Log.e(TAG, "Not enough parts: " + serializedString);
        }
        else
        {
            boolean submittable = true;
            if (parts.length > 8)
            {
                submittable = (parseInt(parts[8]) != 0);
            }

            char mode = MODE_TIMED;
            if (parts.length > 9)
            {
                final String modeStr = parts[9];
                if (modeStr.length() >= 1)
                {
                    // Any first character other than T, for example X, is read as untimed.
                    mode = (modeStr.charAt(0) == MODE_TIMED) ? MODE_TIMED : MODE_UNTIMED;
                }
            }
            
            result = new HighScore(
                    Long.parseLong(parts[0]),
                    parts[1],
                    parseInt(parts[2]),
                    parseInt(parts[3]),
                    parseInt(parts[4]),
                    parts[5],
                    parseDouble(parts[6]), parseDouble(parts[7]),
                    submittable,
                    mode);
        }
        
        return result;
    }
    
    /**
     * Text that does not parse yields 0 instead of an exception, so one bad field does not drop
     * the whole score.
     */
    private static int parseInt(String intString)
    {
        int result = 0;

        try
        {
            result = Integer.parseInt(intString);
        }
        catch (NumberFormatException e)
        {
        }
        
        return result;
    }
    
    private static double parseDouble(String dblString)
    {
        double result = 0.0;

        try
        {
            result = Double.parseDouble(dblString);
        }
        catch (NumberFormatException e)
        {
        }
        
        return result;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Commas become spaces and the result is trimmed, and a null or blank name becomes Anonymous.
     * Example: " Al,Bo " is stored as "Al Bo".
     */
    public void setName(String name)
    {
        // Filter out embedded commas
        if (name == null)
        {
            name = "";
        }
        else
        {
            name = name.replace(',', ' ').trim();
        }
        
        if (name.length() == 0)
        {
            name = "Anonymous";
        }
        
        this.name = name;
    }

    public int getScore()
    {
        return score;
    }
    
    public void setScore(int score)
    {
        this.score = score;
    }
    
    public int getRounds()
    {
        return rounds;
    }
    
    public void setRounds(int aRounds)
    {
        rounds = aRounds;
    }
    
    public int getAccumulatedPlayTimeInSeconds()
    {
        return accumulatedPlayTimeInSeconds;
    }
    
    public void setAccumulatedPlayTimeInSeconds(int aTotalGameTime)
    {
        accumulatedPlayTimeInSeconds = aTotalGameTime;
    }
    
    public long getGmtDate()
    {
        return gmtDate;
    }
    
    public void setGmtDate(long aDate)
    {
        gmtDate = aDate;
    }
    
    public String getSwVersion()
    {
        return swVersion;
    }
    
    public double getLatitude()
    {
        return latitude;
    }

    public void setLatitude(double latitude)
    {
        this.latitude = latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public void setLongitude(double longitude)
    {
        this.longitude = longitude;
    }

    public boolean isSubmittable()
    {
        return submittable;
    }
    
    public char getMode()
    {
        return mode;
    }
    
    /**
     * Sorts best first: higher score, then fewer rounds, then later date. It returns 0 only when
     * all three are equal. Example: for scores 50 and 40 the 50 gets −1, and for equal scores with
     * 3 and 5 rounds the 3 gets −1.
     */
    @Override
	public int compareTo(HighScore another)
	{
    	int result = 1;
    	
    	if (getScore() >= another.getScore())
		{
    		if (getScore() > another.getScore())
    		{
    			result = -1;
    		}
			else if (getRounds() <= another.getRounds())
			{
				if (getRounds() < another.getRounds())
				{
					result = -1;
				}
				else if (getGmtDate() >= another.getGmtDate())
				{
					result = (getGmtDate() > another.getGmtDate()) ? -1 : 0;
				}
			}
		}
    	
    	return result;
	}
}
