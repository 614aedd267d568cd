package com.zalsalin.cinemaservercontrol;

public class Functions {
    public static void sleep(int milliseconds){
        try {
            Thread.sleep(milliseconds);
        }catch(InterruptedException e) {
            // Waking up early only makes the next poll come sooner.
        }
    }
}
