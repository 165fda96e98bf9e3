/*
 * Declares one path constant for the face result page.
 */
package com.telravo.app.features.faceverify

const val FaceResultPath = "/h5/face-result"
