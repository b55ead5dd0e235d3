/*
 * Holds one mutable static flag, sDisableFragmentAnimations, initially false.
 */
package com.solnodor.eureka.offers.utils;

public class FragmentUtils {
	public static boolean sDisableFragmentAnimations = false;
}
