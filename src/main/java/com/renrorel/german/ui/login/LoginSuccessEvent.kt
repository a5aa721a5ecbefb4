package com.renrorel.german.ui.login

/**
 * Posted on EventBus once a login (or a registration that logs in) succeeded.
 */
class LoginSuccessEvent
