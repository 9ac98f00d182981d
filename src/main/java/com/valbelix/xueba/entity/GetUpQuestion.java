/*
 * Generates a random addition or subtraction question. Its answer field is the true result about
 * half the time and is otherwise off by 1 to 3, with answerCorrect recording which case was drawn.
 * The constructor picks the operator, then the operands, then the answer, because each step
 * depends on the one before.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class GetUpQuestion implements Parcelable {
	
	/**
	 * There is no zero entry, so a perturbed answer never equals the true one.
	 */
	public static final int[] OFFSETS = new int[] {
		-3, -2, -1, 1, 2, 3
	};

	public int operator;
	public int firstOperand;
	public int secondOperand;
	public int answer;
	public boolean answerCorrect;

	public GetUpQuestion() {
		chooseOperator();
		// (int)(random*1E4) is 0..9999, so %15 + 3 gives 3..17.
		firstOperand = ((int) (Math.random() * 1E4)) % 15 + 3;
		if (operator == 2) {
			// For subtraction, secondOperand is 3 to 12 above firstOperand, keeping the result in
			// 3..12. For example, 5 with offset 4 gives 12, and the answer is 7.
			secondOperand = firstOperand + ((int) (Math.random() * 1E4)) % 10 + 3;
		} else {
			secondOperand = ((int) (Math.random() * 1E4)) % 15 + 3;
		}
		generateAnswer();
	}
	
    private void generateAnswer() {
    	/**
    	 * 将题目分为正确与错误两种，1/2概率出现正确答案，正确答案就是正常计算出来，
    	 * 错误答案是在正确答案基础上增加减少几位
    	 */
        answer = computeAnswer();

        // Only draws of 5001..9999 pass, which is just under half.
        if ((int)(Math.random() * 1E4 ) > 5000) {
            // 是正确答案
            answerCorrect = true;
        } else {
            answerCorrect = false;
            perturbAnswer();
        }
    }

    /**
     * 对正确的答案进行扰乱
     */
    private void perturbAnswer() {
        // 在答案上加减一个随机偏移量
        int indexToChange = (int) (Math.random() * 1E4) % OFFSETS.length;
        answer += OFFSETS[indexToChange];
    }

    private int computeAnswer() {
    	int mAnswer = 0;
        switch (operator) {
        case 1:
        	mAnswer = secondOperand + firstOperand;
            break;

        case 2:
        	// Computed as second minus first, since the constructor makes secondOperand the
        	// larger.
        	mAnswer = secondOperand - firstOperand;
            break;

        case 3:
        	mAnswer = secondOperand * firstOperand;
            break;

        default:
        	mAnswer = secondOperand + firstOperand;
            break;
        }
        
        return mAnswer;
    }

    private void chooseOperator() {
        if ((int)(Math.random() * 1E4 ) > 5000) {
            operator = 1;
        } else {
            operator = 2;
        }
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// secondOperand is written before firstOperand and is read back in that same order.
		dest.writeInt(operator);
		dest.writeInt(secondOperand);
		dest.writeInt(firstOperand);
		dest.writeInt(answer);
		dest.writeInt(answerCorrect? 1 : 0);
	}
	
	public static final Parcelable.Creator<GetUpQuestion> CREATOR
    = new Parcelable.Creator<GetUpQuestion>() {
		public GetUpQuestion createFromParcel(Parcel p) {
			// The constructor draws a random question first, and every field is then overwritten
			// from the parcel.
			GetUpQuestion question = new GetUpQuestion();
			question.operator = p.readInt();
			question.secondOperand = p.readInt();
			question.firstOperand = p.readInt();
			question.answer = p.readInt();
			question.answerCorrect = p.readInt() == 1;
			return question;
		}
		
		public GetUpQuestion[] newArray(int size) {
			return new GetUpQuestion[size];
		}
	};

}
