package eyelink;

/**
 * Stand-in for the application that the DataViewer launcher runs, which is the maker's and can't
 * be had. This is not that application: it only prints one line with its arguments.
 */
public class StandIn {

    public static void main(String[] args) {
        System.out.println("stand-in application started with arguments " + java.util.Arrays.toString(args));
    }
}
