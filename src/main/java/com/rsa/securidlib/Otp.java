/*
 * Pairs an OTP string with its remaining time, readable only through getters. The package
 * constructor rejects a null string, and the private no-arg one sets an empty string and -1.
 */
package com.rsa.securidlib;

import java.util.Objects;

public final class Otp {
    private String otp;
    private int timeRemaining;

    private Otp(){
        this.otp = "";
        this.timeRemaining = -1;
    }

    Otp(String otp, int timeRemaining){
        Objects.requireNonNull(otp);
        this.otp = otp;
        this.timeRemaining = timeRemaining;
    }

    public String getOtp(){
        return this.otp;
    }

    public int getTimeRemaining(){
        return this.timeRemaining;
    }
}
