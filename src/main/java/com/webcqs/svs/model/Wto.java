package com.webcqs.svs.model;

import java.util.LinkedHashMap;

/**
 * One row of a reply.
 */
public class Wto extends LinkedHashMap<String,Object> {
}
