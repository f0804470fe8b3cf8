package unnamed;

/**
 * The names of the two vehicles.
 */
public class VehicleNames {

    public static String[] names = {"ROADSTER", "OFF-ROADER"};
}
