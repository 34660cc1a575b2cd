package com.pb.spectrum.api.remoting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the Spectrum server's remoting annotation: names the bean of a manager that other nodes call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RemoteManager
{
    String beanName();

    NodeFilter nodeType();

    MessageType destinationType();

    boolean async();
}
