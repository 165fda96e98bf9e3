/*
 * RECENT runs remote friend search; CONTACTS loads the full friend list.
 */
package com.telravo.app.features.forward

enum class ForwardTab { RECENT, CONTACTS }
