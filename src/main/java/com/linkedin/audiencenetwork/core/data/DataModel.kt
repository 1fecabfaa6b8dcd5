/*
 * Marks a class as a data model of the SDK: it can be stored by the key-value store and parsed
 * from network responses with Gson.
 */
package com.linkedin.audiencenetwork.core.data

interface DataModel
