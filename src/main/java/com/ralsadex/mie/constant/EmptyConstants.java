/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package com.ralsadex.mie.constant;

public class EmptyConstants {

}
