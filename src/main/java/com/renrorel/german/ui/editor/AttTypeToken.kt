/*
 * Gson TypeToken subclass that captures Att as a reflected type.
 */
package com.renrorel.german.ui.editor

import com.google.gson.reflect.TypeToken
import com.renrorel.german.model.Att

class AttTypeToken : TypeToken<Att>() {

}
