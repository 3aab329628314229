/*
 * Parsed from JSON with a "questions" id list and "limits" rules of top, bottom and value.
 * GetScoreDif counts the listed questions answered 1 in active groups and returns the value of the
 * first rule whose inclusive range holds that count, else 0.
 */
package com.dsi.efmaudit.custom;

import com.dsi.efmaudit.QuestionGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionScoreRule {
    ArrayList<Integer> arQuestionIDs=new ArrayList<>();
    ArrayList<Rule> arRules=new ArrayList<>();

    public QuestionScoreRule(JSONObject jData){
        try {
            // A parse error stops filling at the failing element; if "questions" is missing both
            // lists stay empty and GetScoreDif returns 0.
            JSONArray jQuestions=jData.getJSONArray("questions");
            for(int i=0;i<jQuestions.length();i++){
                arQuestionIDs.add(jQuestions.getInt(i));
            }
            JSONArray jArRules=jData.getJSONArray("limits");
            for(int i=0;i<jArRules.length();i++){
                arRules.add(new Rule(jArRules.getJSONObject(i)));
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
    public int GetScoreDif(QuestionGroup[] arQuestionGroup){
        int nAnswerTrueCount=0;
        for(QuestionGroup qgrp:arQuestionGroup){
            if(qgrp.bIsActive) {
                for (int i = 0; i < qgrp.arQuestion.length; i++) {
                    if (arQuestionIDs.contains(qgrp.arQuestion[i].nId)&& qgrp.arQuestion[i].nAnswer==1) {
                        nAnswerTrueCount++;
                    }
                }
            }
        }
        //look for matching rule
        for(int i=0;i<arRules.size();i++){
            // Both bounds are inclusive and the first match wins: with rules 0-1 → -5 and 2-4 → 0,
            // a count of 1 returns -5 and a count of 7 returns 0.
            if(arRules.get(i).Top>=nAnswerTrueCount && nAnswerTrueCount >=arRules.get(i).Bottom){
                return arRules.get(i).ScoreValueChange;
            }
        }
        return 0;
    }

    private class Rule{
        int Top;
        int Bottom;
        int ScoreValueChange;

        /**
         * A missing key leaves it and every field after it at 0.
         */
        public Rule(JSONObject jData){
            try {
                Top = jData.getInt("top");
                Bottom = jData.getInt("bottom");
                ScoreValueChange = jData.getInt("value");
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }
}
