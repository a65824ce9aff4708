package unnamed;

public class Constants
{
    /**
     * The level range is 2 to 5.
     */
    public static final int MIN_LEVEL = 2;
    public static final int MAX_LEVEL = 5;
}
