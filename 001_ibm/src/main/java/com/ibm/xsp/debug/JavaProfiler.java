/*
 * Turns the shared profiler on and off and chooses the timer it measures with. enableProfiler
 * builds a timer and hands it to Profiler, and isCpuTime asks that current timer for its mode.
 * Native Windows counters are used when available, with a software emulation as fallback.
 */
package com.ibm.xsp.debug;

import com.ibm.commons.util.TDiag;
import com.ibm.commons.util.TSystem;
import com.ibm.commons.util.profiler.HighResolutionTimer;
import com.ibm.commons.util.profiler.HighResolutionTimerEmulation;
import com.ibm.commons.util.profiler.Profiler;
import com.ibm.xsp.debug.timers.WindowsCPUCounter;
import com.ibm.xsp.debug.timers.WindowsPerformanceCounter;

public class JavaProfiler {
    
    public static void enableProfiler(boolean cpuTime) {
        Profiler.enableProfiler( createTimer(cpuTime) );
    }
    
    public static void disableProfiler(){
        Profiler.disableProfiler();
    }
    
    public static boolean isEnabled(){
        return Profiler.isEnabled();
    }
    
    public static boolean isCpuTime(){
        HighResolutionTimer t = Profiler.getCurrentTimer();
        // timer mode 1 is CPU time
        if(t.getTimerMode() == 1){
            return true;
        }
        return false;
    }
    
    public static void resetProfiler(){
    	Profiler.resetProfiler();
    }
    
    /**
     * Preference order is the CPU time counter when cpuTime is requested, then the performance
     * counter, then emulation. For example, cpuTime true on Windows where the CPU factory returns
     * null logs a message and tries the performance counter; off Windows both native attempts are
     * skipped.
     */
    private static HighResolutionTimer createTimer(boolean cpuTime) {
        // Returned timer
        Object o = null;
        // Try to create the performance counter for windows
        if (TSystem.isWindows()) {
            try {
                if (cpuTime) {
                    // First, instanciate the counter
                    o = WindowsCPUCounter.createCPUCounter();
                    if (o == null) {
                        TDiag.console("CPU time counter is not available on that configuration"); //$NON-NLS-1$
                    }
                }
                if (o == null) {
                    // First, instanciate the counter
                    o = WindowsPerformanceCounter.createHighResolutionCounter();
                    if (o == null) {
                        TDiag.console("High resolution timer is not available on that configuration"); //$NON-NLS-1$
                    }
                }
            } catch (Exception e) {
                // An exception from either factory leaves o null, so the emulated timer is used
                // below.
                TDiag.console("Emulate high resolution timer only. Reason: {0}", e.getMessage()); //$NON-NLS-1$
            }
        }
        // Else, emulate
        if (o == null) {
            o = new HighResolutionTimerEmulation();
        }
        // The cast holds because o is only ever a factory result or the emulation, and null was
        // replaced above.
        return (HighResolutionTimer)o;
    }
}
