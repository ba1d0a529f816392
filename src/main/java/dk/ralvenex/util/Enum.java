package dk.ralvenex.util;

import java.util.TreeMap;

/**
 * A simple class for numeric (int) - String enumeration types.
 * <br>
 * The constructor is protected, so instances are created by subclasses.
 * <pre>
 *   public static final Enum MALE   = new Enum(0,"Male");
 *   public static final Enum FEMALE = new Enum(1,"Female");
 * </pre>
 *
 */
public class Enum implements Comparable {

    //internal value of the enumeration type
    private int value;
    //String representation of the enum
    private String representation;
    //Map of the string representation and the objects stored
    private static TreeMap representationMap = new TreeMap();
    //Map of the integer value and the objects stored
    private static TreeMap instanceMap = new TreeMap();


    /**
     * Constructs an Enum with a given value and string representation
     *
     * @param value internal value of this enum type
     * @param representation String repsentation of this enum type
     */
    protected Enum(int value, String representation) {
        this.value = value;
        this.representation = representation;
        // Registration happens at construction in maps shared by all subclasses. A later instance
        // with the same representation or value replaces the earlier one in lookups.
        representationMap.put(representation, this);
        // Instances stay referenced by these static maps and are never removed.
        instanceMap.put(new Integer(value),this);
    }

    /**
     * Compares this <code>Enum</code> with another Enum.
     * <br>
     * This will compare the internal values of the two Enums
     *
     * @param o The other Enum
     * @return -1, 0 or 1 according to comparison of values
     */
    public int compareTo(Object o) {
        // Only values are compared, so different instances with the same value compare as 0.
        if (value == ((Enum) o).getValue())
            return 0;
        return ((value < ((Enum)o).getValue()) ? -1 : 1);
    }

    /**
     * Returns the internal value of this object.
     *
     * @return <code>int value of this Enum</code>
     */
    public int getValue() {
        return value;
    }

    /**
     * Returns Enum representing this string
     */
    public static Enum getValue(String rep) {
        // Returns null when no instance has this representation. A null rep throws from TreeMap.
        return (Enum)representationMap.get(rep);
    }

    /**
     * Returns Enum with the given internal value.
     *
     * @return Enum object with given internal value. <code>null</code> if not found
     */
    public static Enum getInstance(int value) {
        // Values are shared across all subclasses, so the last instance registered with a value
        // wins.
        return (Enum) instanceMap.get(new Integer(value));
    }

    /**
     * Returns the String representation of this object
     */
    public String toString() {
        return representation;
    }
}
