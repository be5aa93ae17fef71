/*
 * Gathers shared service settings as string constants: one host URL, a port per service and a set
 * of numbered path segments. Nothing here combines them, so callers decide how host, port and path
 * are joined.
 */
package com.valdanex.endpoints;

public class EndpointConstants {

    // Services
    public static final String HOST = "http://localhost";
    /**
     * Ports are held as strings rather than ints, so they can be concatenated without conversion.
     */
    public static final String CORE_PORT = "3000";
    public static final String INTERESTS_PORT = "4000";
    public static final String FEED_PORT = "5000";
    public static final String PAYMENTS_PORT = "6000";
    public static final String FRONT_END_PORT = "7000";
    // Paths
    public static final String USER = "/100";
    public static final String USER_PROFILE = "/101";
    public static final String USER_CONNECTION = "/102";
    public static final String GROUP = "/200";
    public static final String GROUP_MEMBERSHIP = "/201";
    public static final String GROUP_RELATIONSHIP = "/202";
    public static final String EVENT = "/300";
    public static final String EVENT_ATTENDANCE_RELATION = "/301";
    public static final String INTERESTHIERARCHY = "/400";
    public static final String USER_INTEREST_SUBSCRIPTION = "/401";
    public static final String GROUP_INTEREST_SUBSCRIPTION = "/402";
    public static final String EVENT_INTEREST_SUBSCRIPTION = "/403";
    public static final String NOTIFICATION = "/500";
    public static final String ENTITY_POST = "/501";
    public static final String ORGANIZATION = "/600";
    public static final String ORG_GROUP_RELATIONSHIP = "/601";
    public static final String ORG_USER_RELATION = "/602";


}
