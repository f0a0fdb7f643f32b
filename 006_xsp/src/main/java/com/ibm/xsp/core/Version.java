package com.ibm.xsp.core;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * This class represents a basic version class.
 * The version has a major, a minor, a micro and an optional qualifier.
 * The String constructor throws an IllegalArgumentException
 * if the text cannot be parsed. In addition, it implements the Comparable<> interface.
 * The micro and the qualifier are only written by toString() when the micro is set.
 */
public class Version implements Comparable<Version> {
    
    private final int major;
    private final int minor;
    private final int micro;
    private final String qualifier;

    private static final String SEPARATOR = ".";
    
    public static final String APPLICATION_PROP_KEY = "application.version";
    
    // Constant values for different types of versions
    public static final Version UnknownVersion = new Version(0,0);
    /**
     * Marker values; UnknownVersion is 0.0 and InvalidVersion is -1.-1, both with micro -1.
     */
    public static final Version InvalidVersion = new Version(-1,-1);
     
    /**
     * Contructors.
     */
    public Version(int major, int minor) {
        this.major = major;
        this.minor = minor;
        // A micro of -1 means "not set": toString then writes only major.minor and leaves out the
        // qualifier.
        this.micro = -1;
        this.qualifier = null;
    }
    public Version(int major, int minor, int micro) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.qualifier = null;
    }
    public Version(int major, int minor, int micro, String qualifier) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.qualifier = qualifier;
    }
    public Version(String text) {
        int major = 0;
        int minor = 0;
        int micro = -1;
        String qualifier = null;
        
        try {
            // Get the major,minor and micro
            StringBuilder b = null;
            // Separators are returned as tokens, so each number is followed by a dot token that
            // has to be skipped. Input "1..2" hands a dot to parseInt and is rejected.
            StringTokenizer s = new StringTokenizer(text,SEPARATOR,true);
            major = Integer.parseInt(s.nextToken());
            if(s.hasMoreTokens()) {
                s.nextToken(); // skip the dot 
                minor = Integer.parseInt(s.nextToken());
            }
            if(s.hasMoreTokens()) {
                s.nextToken(); // skip the dot 
                micro = Integer.parseInt(s.nextToken());
            }
            // Add the remaining tokens to the qualifier
            if(s.hasMoreTokens()) {
                // Everything after the third dot, dots included, becomes the qualifier, e.g.
                // "1.2.3.beta.4" gives qualifier "beta.4".
                s.nextToken(); // skip the dot 
                b = new StringBuilder();
                while(s.hasMoreTokens()) {
                    b.append(s.nextToken());
                }
                if(b.length()>0) {
                    qualifier = b.toString();
                }
            }
        } catch(NoSuchElementException ex) {
            throw new IllegalArgumentException(text);
        } catch(NumberFormatException ex) {
            throw new IllegalArgumentException(text);
        }
        
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.qualifier = qualifier;
    }
    
    
    
    /**
     * Static parser.
     * Throws an exception when the version is null, empty or could not be parsed.
     * The text is trimmed before parsing.
     */
    public static Version parseVersion(String paramString){
        
        if(paramString==null){
            throw new IllegalArgumentException(""+null);
        }
        paramString = paramString.trim();
        if(paramString.length()==0){
            throw new IllegalArgumentException("\"\"");
        }
 
        return new Version(paramString);
    }
    
    
    
    /**
     * Getters.
     */
    public int getMajor() {
        return major;
    }
    public int getMinor() {
        return minor;
    }
    public int getMicro() {
        return micro;
    }
    public String getQualifier() {
        return qualifier;
    }
    
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(major);
        b.append(SEPARATOR);
        b.append(minor);
        if(-1!=micro) {
            b.append(SEPARATOR);
            b.append(micro);
            if(null != qualifier) {
                b.append(SEPARATOR);
                b.append(qualifier);
            }
        }
        return b.toString();
    }
    
    
    // Implement the hashCode method
    public int hashCode() {
        // Leaves out the qualifier to stay consistent with equals. Large fields overlap the
        // shifted bits, so different versions can collide.
        return (major<<24) + (minor<<16) + micro;
    }
    public int getVersionInt() {
        // Assumes minor and micro stay below 100, e.g. 9.0.0 gives 90000. An unset micro of -1
        // lowers the result by one.
        return major*10000 + minor*100 + micro;
    }
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if(!(object instanceof Version)) {
            return false;
        }
        Version vobject = (Version) object;
        // The qualifier is ignored, so 1.2.3.a equals 1.2.3.b.
        return major==vobject.major &&
               minor==vobject.minor &&
               micro==vobject.micro;
    }
    public int compareTo(Version test) {
        if(test==this) {
            return 0;
        }
        Version o = test;
        // Compares by subtraction, which works for the small values versions hold. Because an
        // unset micro is -1, 1.2 sorts before 1.2.0.
        int d;d = major-o.major; if(d!=0){return d;} // Compare the two major
        d = minor-o.minor; if(d!=0){return d;} // Compare the two minor
        return micro-o.micro; // Compare the two micro
    }    
    public int compareToWithQualifier(Version test) {
        if(test==this) {
            return 0;
        }
        Version o = test;
        int d = compareTo(o);
        if(d!=0){
            return d;
        }
        
        // Simple string comparison of the qualifiers
        String q =qualifier!=null?qualifier:"";
        String qTest =o.qualifier!=null?o.qualifier:"";
        return q.compareTo(qTest);
    }
    
    // Compare with ints
    public int compareTo(int major, int minor, int micro) {
        int d;d = this.major-major; if(d!=0){return d;} // Compare the two major
        d = this.minor-minor; if(d!=0){return d;} // Compare the two minor
        return this.micro-micro;
    }        
    
    public static final Version CurrentApplicationVersion = new Version(3,0);
    public static final Version CurrentRuntimeVersion = new Version(9,0,0);

    
}
