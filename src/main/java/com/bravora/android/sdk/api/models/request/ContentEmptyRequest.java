package com.bravora.android.sdk.api.models.request;

/** The data of a secure request that carries nothing but the request itself (phone or question removal). */
public class ContentEmptyRequest {
}
