package com.ixnovia.xedutil.model.dtd;

/**
 * Choice group whose items are alternatives.
 */
public interface DTDChoice extends DTDContainer
{
// no added values
}
