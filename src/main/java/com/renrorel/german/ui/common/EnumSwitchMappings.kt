/*
 * Empty class with no members, fields or behaviour.
 */
package com.renrorel.german.ui.common

class EnumSwitchMappings
