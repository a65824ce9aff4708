package unnamed;

public class Constants
{
    /**
     * Text ids of the pause menu's softkey labels.
     */
    public static final int TEXT_EXIT = 2;
    public static final int TEXT_RESUME = 5;
}
