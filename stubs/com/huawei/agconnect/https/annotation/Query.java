/*
 * Stand-in for AGConnect's https annotation (sign-in service, not served): marks a field sent as a
 * query parameter under its own name.
 */
package com.huawei.agconnect.https.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Query {
}
