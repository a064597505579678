package br.inf.gr.sinadagps.util;

/**
 * Placeholder for marker icon generation; the map only constructs it.
 */
public class GerarIcone {
}
