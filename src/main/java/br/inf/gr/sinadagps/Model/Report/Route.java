package br.inf.gr.sinadagps.Model.Report;

import br.inf.gr.sinadagps.Model.Position;

/**
 * One position of the route report; the server sends the same fields as for a position.
 */
public class Route extends Position {
}
