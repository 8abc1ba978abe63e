package com.zenvivex.patephone.infrastructure.model;

import java.io.Serializable;

/**
 * Subscription info the server sends beside the status; the app reads none of its fields.
 */
public class PendingSubscription implements Serializable {
    /**
     * A fixed id keeps stored instances readable when fields are added.
     */
    private static final long serialVersionUID = 5521944328064113285L;
}
