package com.bravora.android.sdk.api.models;

import java.io.Serializable;

/** One entry of Policies; nothing in the app reads its content. */
public class Policy implements Serializable {
}
