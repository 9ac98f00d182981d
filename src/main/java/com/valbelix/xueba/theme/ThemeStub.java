/*
 * Declares an empty package-private class with no members.
 */
package com.valbelix.xueba.theme;

class ThemeStub {

}
