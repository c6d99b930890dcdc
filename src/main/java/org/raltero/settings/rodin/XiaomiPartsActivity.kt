package org.raltero.settings.rodin

/**
 * Adds nothing of its own; all behaviour comes from PartsActivity.
 */
class XiaomiPartsActivity : PartsActivity()
