/*
 * Kinds of capture step: a photo, a video or an external camera.
 */
package ru.lornelix.client;

public enum StepType {
    PHOTO, VIDEO, EXT_CAMERA
}
