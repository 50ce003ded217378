/*
 * Pairs a survey with its form controls and builds one combined hash for the pair. The survey's
 * own fields are formatted into a string and hashed first. Each control's hash is then folded into
 * that hash, byte by byte, with XOR.
 */
package com.zenverix.mobile.base.entities;

import com.zenverix.mobile.base.util.IHashable;
import com.zenverix.mobile.base.util.PlatformIndependentHash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class SurveyWithQuestions implements IHashable
{
   private Survey _survey;
   private List<FormControl> _formControls;

   public void setSurvey(Survey survey)
   {
      _survey = survey;
   }

   public Survey getSurvey()
   {
      return _survey;
   }

   public void setFormControls(List<FormControl> formControls)
   {
      _formControls = formControls;
   }

   public List<FormControl> getFormControls()
   {
      return _formControls;
   }


   @Override
   public PlatformIndependentHash getHash() throws UnsupportedEncodingException,
      NoSuchAlgorithmException
    {
      // Joins a fixed type label, the key value, the code, the description and the DefaultFor text
      // with "|". A null code or description prints as "null". A null survey or a null DefaultFor
      // throws.
      PlatformIndependentHash hash = PlatformIndependentHash.create(String.format("%s|%s|%s|%s|%s",
                "Zenverix.WMX.Data.Entities.Common.Survey",
                "Value: " + _survey.getSurveyKey().getValue(),
                _survey.getCode(),
                _survey.getDescription(),
                _survey.getDefaultFor().toString()));

      for(FormControl control : getFormControls())
      {
         PlatformIndependentHash next = control.getHash();

         // Runs over the length of the survey hash, so each control hash must be at least that
         // long. XOR is commutative, so control order does not change the result.
         for (int i = 0; i < hash.getValue().length; i++)
         {
            hash.getValue()[i] ^= next.getValue()[i];
         }
      }

      return hash;
    }
}
