/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.valbelix.xueba.adapter;

class Placeholder {
}
