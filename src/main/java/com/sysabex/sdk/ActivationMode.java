package com.sysabex.sdk;

/**
 * How the tester opens the SDK: the floating label (Slider) or shaking the device (Shake).
 */
public enum ActivationMode {
	Slider,
	Shake
}
