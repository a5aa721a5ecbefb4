package com.renrorel.german.ui.im.holder
