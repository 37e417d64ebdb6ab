/*
 * Stand-in for the collector runtime's collector type; the runtime can't be had here.
 */
package com.ibm.jac;

public interface CollectorV2
{
}
