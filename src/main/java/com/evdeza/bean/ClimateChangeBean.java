package com.evdeza.bean;

import java.io.Serializable;

/**
 * A weather change that a scene condition can wait for, as the scene-editor model lists them.
 */
public class ClimateChangeBean implements Serializable {
}
