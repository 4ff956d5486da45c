package com.telrenor.gisagri.utils;

/**
 * A classe CheckTools tem a finalidade de verificar o status de uma determinada tool.
 */
public class CheckTools {

    /**
     * Verifica se existe o uso da Tool de Modo de deslocamento(Tela de Desenho).
     *
     * @return boolean true se tem a tool de modo de deslocamento e false caso contrário
     */
    public static boolean hasTravelModesTool() {
        // Tool ids are read from the environment preferences, not the general ones.
        return CheckTools.checkTool(Constants.GISAGRI_TOOLS_IDS.ID_GISAGRI_TRAVEL_MODES_TOOL);
    }

    /**
     * Verifica se existe o uso da Tool de Workflow.
     *
     * @return boolean true se tem a tool de workflow e false caso contrário
     */
    public static boolean hasWorkflowTool() {
        return CheckTools.checkTool(Constants.GISAGRI_TOOLS_IDS.ID_GISAGRI_WORKFLOW_TOOL);
    }

    /**
     * Obtém o id da Main Tool.
     *
     * @return String cod da ferramenta principal
     */
    public static String getMainTool() {
        return PreferenceManager.getInstance().getEnvironmentPreference(Constants.GISAGRI_MAIN_TOOL);
    }

    /**
     * Realiza a consulta na preferência de ambiente e retorna true caso o valor seja 'S'.
     *
     * @param toolID id da tool
     * @return true se a preferência da tool for 'S' e false caso contrário
     */
    private static boolean checkTool(String toolID) {
        String flagHasTool = PreferenceManager.getInstance().getEnvironmentPreference(toolID);
        // Putting the constant first makes an unset (null) preference count as false. Only an
        // exact uppercase "S" enables the tool; "s" or "Y" do not.
        return "S".equals(flagHasTool);
    }

    /**
     * Verifica se o App está configurado como Multicliente.
     *
     * @return boolean true se é multicliente e false caso contrário
     */
    public static boolean isMulticlient() {

        return PreferenceManager.getInstance().isMultiClient();

    }
}
