// Stand-in for the host's CurrentHealthProblem, a present problem.
package netmedical.nmr.healthProblems;

public class CurrentHealthProblem extends HealthProblem {
}
