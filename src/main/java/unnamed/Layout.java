package unnamed;

/**
 * Row and column positions of the menu screens on the 132x176 screen. The title sits at y 5 and
 * the soft-key labels at the bottom.
 */
public class Layout {

    public static int[] menuY = {30, 50, 70, 88, 106, 124};
    public static int[] summaryX = {22, 110};
    public static int[] summaryY = {24, 40, 56, 78, 94, 110, 134};
}
