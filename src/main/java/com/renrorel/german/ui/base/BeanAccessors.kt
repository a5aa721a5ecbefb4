package com.renrorel.german.ui.base

/*
 * Property forms of the getters (and setters) of the classes below, which keep their fields private:
 * their callers read and write `x.name`.
 */
