/*
 * Location kinds: committed ones fire first, and urgent ones draw no exponential delay.
 */
package elteto.template;

public enum ELocType {
	SIMPLE, URGENT, COMMITTED
}
