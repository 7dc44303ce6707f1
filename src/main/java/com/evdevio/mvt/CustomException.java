/*
 * Unchecked exception with no message or cause; its only constructor takes no arguments.
 */
package com.evdevio.mvt;

public class CustomException extends RuntimeException{
    public CustomException(){}
}
