package com.qihoo360.accounts.simsupport;

/**
 * Multiple simcards support jar package not found
 */
public final class SimSupportException extends RuntimeException {

    public SimSupportException() {
        super("Not found mutil-sim support jar package!" +
                "Do you forget include it in your project? Or forget to config in the proguard-project.txt?");
    }
}
