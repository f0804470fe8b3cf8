package unnamed;

/**
 * The names of the two vehicles.
 */
public class TrackNames {

    public static String[] names = {"ROADSTER", "OFF-ROADER"};
}
