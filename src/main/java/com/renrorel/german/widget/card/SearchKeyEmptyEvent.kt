/*
 * Empty marker class with no fields or behavior; only its type carries meaning.
 */
package com.renrorel.german.widget.card

class SearchKeyEmptyEvent {
}
