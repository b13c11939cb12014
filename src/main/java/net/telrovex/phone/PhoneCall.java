/*
 * An empty class with no fields or methods, so it holds no state.
 */
package net.telrovex.phone;

public class PhoneCall {
}
