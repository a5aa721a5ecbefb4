/*
 * An API interface with no members, so it declares no endpoints.
 */
package com.renrorel.german.network.api

interface MarkerApi {

}
