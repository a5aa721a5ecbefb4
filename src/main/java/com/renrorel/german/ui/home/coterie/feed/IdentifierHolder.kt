/*
 * Holds a single identifier string privately and exposes no members.
 */
package com.renrorel.german.ui.home.coterie.feed

class IdentifierHolder(private val identifier: String)
