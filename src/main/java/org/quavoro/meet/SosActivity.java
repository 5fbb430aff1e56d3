/*
 * SOS screen in meet; all of its behavior comes from AlertController.
 */
package org.quavoro.meet;

import unnamed.AlertController;

public final class SosActivity extends AlertController {}
