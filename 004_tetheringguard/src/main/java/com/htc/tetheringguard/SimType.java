/*
 * Four SIM kinds: none, and three carrier-specific values.
 */
package com.htc.tetheringguard;

/**
 * Result of getSimType. SIM_NONE never sets a rule override.
 */
enum SimType
{
    SIM_NONE, SIM_ATT, SIM_VZW, SIM_TMO;
}
