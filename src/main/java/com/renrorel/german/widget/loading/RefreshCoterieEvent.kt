/*
 * Holds one identifier string, public to any receiver of this event.
 */
package com.renrorel.german.widget.loading

class RefreshCoterieEvent constructor(val identifier: String)
