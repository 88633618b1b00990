package app.device;

public class Intervals {
    /**
     * Math.round of a float literal yields an int, giving 1,500 here and 15,000 below.
     */
    public static final int shortDelay = (Math.round(1500f));
    public static final int longDelay = (Math.round(15000f));

}
