/*
 * The SDK's telemetry service, handed to the network services when they are injected.
 */
package com.linkedin.audiencenetwork.core.telemetry

interface TelemetryService
