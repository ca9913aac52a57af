package com.androidnetworking.common;

/**
 * Stand-in for Fast Android Networking's request priority, which no registry serves. OkHttp runs
 * the requests, so the priority is only kept with its request.
 */
public enum Priority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
