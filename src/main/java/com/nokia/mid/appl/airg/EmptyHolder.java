/*
 * Declares an empty package-private class with no members.
 */
package com.nokia.mid.appl.airg;

class EmptyHolder
{
}
